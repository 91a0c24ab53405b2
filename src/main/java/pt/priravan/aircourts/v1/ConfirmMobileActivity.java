package pt.priravan.aircourts.v1;

/**
 * Mobile confirmation that reactivates an inactive account (same screen as registration step three)
 */
public class ConfirmMobileActivity extends RegisterStepThreeActivity {
}
