package pt.priravan.aircourts.objects;

/**
 * A court's price (pricing system v1)
 */
public class ACPrice {
    /**
     * Plain holder with no parsing; options is kept as a raw string.
     */
    public int id;
    public int court;
    public String options;
    public float price;
}
