package br.com.a5.lets.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.a5.lets.ui.PaymentAddressFragment;
import br.com.a5.lets.ui.PaymentCardFragment;
import br.com.a5.lets.ui.PaymentResumeFragment;
import br.com.a5.lets.ui.PaymentTypeFragment;

/**
 * The four checkout pages: address, payment type, card and review.
 */
public class PaymentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Implemented by the host activity: pages push their choices and move the pager through it.
     */
    public interface PaymentSwitcherInterface {
        void saveData(Bundle data, String fromwhere);

        void nextPage(Integer to);
    }

    // Created once, so getItem returns the same instances the pager shows and the host syncs.
    private final PaymentSwitcherSignalInterface[] pages = {new PaymentAddressFragment(),
            new PaymentTypeFragment(), new PaymentCardFragment(), new PaymentResumeFragment()};

    public PaymentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }
}
