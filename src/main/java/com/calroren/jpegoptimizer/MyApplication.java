/*
 * Application subclass built on MultiDexApplication; the constructor only calls the parent.
 */
package com.calroren.jpegoptimizer;

import android.support.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication
{
    public MyApplication()
    {
        super();
    }
}
