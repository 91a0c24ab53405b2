package pt.priravan.aircourts.objects;

import java.io.Serializable;

/**
 * A booking slot of a court
 */
public class ACSlot implements Serializable {
    /**
     * Serializable because it travels inside an ACField.
     */
    public String day;
    public String start;
    public String end;
    public int forwardSlots;
    public boolean locked;
}
