package okxx.model;

/**
 * An order as the game hands it to pay: the game's order id, the product's name and its price in fen.
 */
public class PayInfo {

    public final String orderId;
    public final String productName;
    public final int price;

    public PayInfo(String orderId, String productName, int price) {
        this.orderId = orderId;
        this.productName = productName;
        this.price = price;
    }
}
