package br.com.a5.lets.util;

import android.support.v4.app.Fragment;

/**
 * A page of the payment pager. doSync hands the page's choices to the host activity, which calls it
 * when the page is left.
 */
public abstract class PaymentSwitcherSignalInterface extends Fragment {

    public abstract void doSync();
}
