package com.valdera.lifecircle.Database;

/**
 * A row of the goals table as it is created; its cycle is the current one.
 */
public class Goal {

    private final int categoryId;
    private final String goalText;
    /**
     * 1 for completed, 0 for open. The fields are final, so a Goal only carries the values of a
     * row to insert.
     */
    private final int isCompleted;

    public Goal(int categoryId, String goalText, int isCompleted) {
        this.categoryId = categoryId;
        this.goalText = goalText;
        this.isCompleted = isCompleted;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getGoalText() {
        return goalText;
    }

    public int getIsCompleted() {
        return isCompleted;
    }
}
