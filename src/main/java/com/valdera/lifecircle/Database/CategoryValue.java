package com.valdera.lifecircle.Database;

/**
 * A row of the category_values table: the value of one category in one cycle.
 */
public class CategoryValue {

    private int id;
    /**
     * categoryId and cycleId point at rows of the categories and cycles tables; together they say
     * whose value this is and in which cycle.
     */
    private int categoryId;
    private int currentValue;
    private int cycleId;

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    public void setCycleId(int cycleId) {
        this.cycleId = cycleId;
    }
}
