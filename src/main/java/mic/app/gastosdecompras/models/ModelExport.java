/*
 * Holds a number, a category text and an amount, fixed at construction and read through getters;
 * nothing in it changes after it is built.
 */
package mic.app.gastosdecompras.models;

/**
 * One row of an exported report.
 */
public class ModelExport {

    private final int number;
    private final String category;
    private final double amount;

    public ModelExport(int number, String category, double amount) {
        this.number = number;
        this.category = category;
        this.amount = amount;
    }

    public int getNumber() {
        return number;
    }

    public String getCategory() {
        return category;
    }

    public double getAmount() {
        return amount;
    }
}
