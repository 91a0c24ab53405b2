/*
 * Holds one court's details with its bookable slots and photos. Because ACField, ACSlot and
 * ACPhoto are all Serializable, a whole court can travel through Java serialization, for example
 * in Android Intent extras.
 */
package pt.priravan.aircourts.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A court with its free slots
 */
public class ACField implements Serializable {
    public int id;
    public String clubName;
    public String name;
    public float rating;
    public int ratingCount;
    public boolean favorite;
    public int roof;
    public String price;
    public int bookingLength;
    public int bookingCalendarLength;
    public int maxSlots;
    public String closingTime;
    public ArrayList<ACSlot> slots = new ArrayList<>();
    public ArrayList<ACPhoto> photos = new ArrayList<>();
    public String pricingSystemVersion;
    public String extras;
    public double lat;
    public double lon;
}
