/*
 * Holds a category row's name, amount, movement count, sign and category key, all final and set in
 * the constructor, with a getter for each.
 */
package mic.app.gastosdecompras.models;

/**
 * One report row: a category with the total and the number of its movements.
 */
public class ModelCategory {

    private final String category;
    private final double amount;
    private final int counter;
    private final String sign;
    private final int fkCategory;

    /**
     * Builds the same row with fkCategory 0.
     */
    public ModelCategory(String category, double amount, int counter, String sign) {
        this(category, amount, counter, sign, 0);
    }

    public ModelCategory(String category, double amount, int counter, String sign, int fkCategory) {
        this.category = category;
        this.amount = amount;
        this.counter = counter;
        this.sign = sign;
        this.fkCategory = fkCategory;
    }

    public String getCategory() {
        return category;
    }

    public double getAmount() {
        return amount;
    }

    public int getCounter() {
        return counter;
    }

    public String getSign() {
        return sign;
    }

    public int getFkCategory() {
        return fkCategory;
    }
}
