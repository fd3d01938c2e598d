package mic.app.gastosdecompras.google;

/** Sets what the billing stand-in answers; its field is package-private so that only tests set it. */
public final class BillingAnswer {

    private BillingAnswer() {
    }

    public static void setPaid(boolean paid) {
        Billing.paid = paid;
    }
}
