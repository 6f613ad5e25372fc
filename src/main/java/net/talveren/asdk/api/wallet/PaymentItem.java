package net.talveren.asdk.api.wallet;

/**
 * A line of a payment; the fields are the JSON keys of the payment API.
 */
public class PaymentItem {

    /**
     * The field names are the JSON keys, so renaming one changes what is sent.
     */
    private String itemId;
    private String itemName;
    private int unitPrice;
    private int quantity;

    public PaymentItem(String itemId, String itemName, int unitPrice, int quantity) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.unitPrice = unitPrice;
        this.quantity = quantity;
    }
}
