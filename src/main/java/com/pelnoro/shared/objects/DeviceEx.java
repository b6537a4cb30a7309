package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DeviceEx
{

 /**
  * Check if the soft input or virtual keyboard is visible
  */
 public static boolean isSoftKeyboardShown(InputMethodManager imm, View editText)
 {
    IMMResult result = new IMMResult();
    /** Flag 0 sends a plain show request whose result reports the keyboard state. */
    imm.showSoftInput(editText, 0, result);

    // Only RESULT_UNCHANGED_SHOWN counts as shown: the keyboard was up before the request.
    int resultCode = result.getResult();
    return resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN;
 }

 @SuppressLint("ParcelCreator")
 public static class IMMResult extends ResultReceiver
 {

    public int result = -1;

    public IMMResult()
    {
       // A null handler runs onReceiveResult on the sending thread instead of a looper, so the
       // polling loop can see the result.
       super(null);
    }

    @Override
    public void onReceiveResult(int r, Bundle data)
    {
       result = r;
    }

    // poll the result
    public int getResult()
    {
       try
       {
          int sleepTime = 0;
          // -1 means no reply yet. The loop polls in 100 ms steps, at most five times.
          while (result == -1 && sleepTime < 500)
          {
             Thread.sleep(100);
             sleepTime += 100;
          }
       }
       catch (InterruptedException e)
       {
          Log.e("IMMResult", e.getMessage());
       }
       return result;
    }
 }
}
