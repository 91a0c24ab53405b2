/* Stands in for the card-payment gateway of the AirCourts backend: a charge stays unpaid unless a test approves it. */
package pt.priravan.aircourts.stub;

public class PaymentGateway {
    private boolean approveNext;

    /** Lets the next charge through (that one only). */
    public synchronized void approveNext() {
        approveNext = true;
    }

    /** Asks for a card payment; true when paid. */
    synchronized boolean charge(double amount, String description) {
        boolean paid = approveNext;
        approveNext = false;
        System.out.println("[Card payment] " + description + " " + String.format("%.2f", amount) + (paid ? " paid" : " unpaid"));
        return paid;
    }
}
