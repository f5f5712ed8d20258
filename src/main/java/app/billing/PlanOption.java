/*
 * One selectable payment choice: a code, a billing cycle of "yearly" or "monthly", and a display
 * label; BillingManager passes the payment provider as the code.
 */
package app.billing;

public final class PlanOption {
    public final String planCode;
    public final String billingCycle;
    public final String label;

    public PlanOption(String code, String cycle, String displayLabel) {
        planCode = code;
        billingCycle = cycle;
        label = displayLabel;
    }
}
