/*
 * Builds an input filter that rejects any typed or pasted text containing surrogate or
 * other-symbol characters.
 */
package com.pelnoro.shared.objects;

import android.text.InputFilter;
import android.text.Spanned;

public class EditTextEx
{
   public static InputFilter getEmojiExcludeFilter()
   {
      return new InputFilter()
      {
         // A single matching character makes the filter return "", so the whole insertion is
         // dropped; null keeps the source unchanged.
         public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
         {
            for (int i = start; i < end; i++)
            {
               int type = Character.getType(source.charAt(i));
               if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL)
               {
                  return "";
               }
            }
            return null;
         }
      };
   }
}
