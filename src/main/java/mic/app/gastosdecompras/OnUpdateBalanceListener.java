/*
 * A single callback, updateBalance(), with no arguments and no result, for a class to implement
 * and another to call.
 */
package mic.app.gastosdecompras;

public interface OnUpdateBalanceListener {
    void updateBalance();
}
