/*
 * Wraps fragment add and replace transactions with optional retain-instance, back stack and slide
 * animation settings. Each call builds one transaction and commits it with commit(). An
 * IllegalStateException, such as one from a commit after state has been saved, is printed and the
 * transaction is dropped.
 */
package com.fentalin.services;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentHelper 
{
    public static void addFragment(FragmentManager fragmentManager, int id, Fragment fragment, String tag, boolean retainInstance,
                                   boolean addBackStack, boolean animation) 
    {
        try 
        {
            fragment.setRetainInstance(retainInstance);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Here the animation is applied whether or not the transaction goes on the back stack.
            if (animation)
            {
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }

            if (addBackStack) 
            {
                transaction.add(id, fragment, tag);
                // With addToBackStack, pressing Back reverses this transaction and removes the
                // added fragment.
                transaction.addToBackStack(null);
                transaction.commit();
            } else 
            {
                transaction.add(id, fragment, tag);
                transaction.commit();
            }
        } catch (IllegalStateException e) 
        {
            // System.out.print writes without a newline, and the failure is not reported to the
            // caller.
            System.out.print(e.getMessage());
        }
    }

    public static void replaceFragment(FragmentManager fragmentManager, int id, Fragment fragment, String tag, boolean retainInstance,
                                   boolean addBackStack, boolean animation)
    {
        try
        {
            fragment.setRetainInstance(retainInstance);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Unlike in addFragment, the animation flag only takes effect when the replace is
            // added to the back stack.
            if (addBackStack)
            {
                if (animation)
                    transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                transaction.replace(id, fragment, tag);
                transaction.addToBackStack(null);
                transaction.commit();
            } else
            {
                transaction.replace(id, fragment, tag);
                transaction.commit();
            }
        } catch (IllegalStateException e)
        {
            System.out.print(e.getMessage());
        }
    }
}
