/*
 * Puts the codec and the offending text in the message while staying a
 * java.lang.NumberFormatException, so code that catches the standard type also catches this one.
 */
package com.ralnoro.finance.fraud.transaction.field.codec;

class NumberFormatException extends java.lang.NumberFormatException
{
    private static final long serialVersionUID = 1L;


    NumberFormatException (FieldCodec codec,
                           CharSequence text)
    {
        super (codec + " length=" + text.length () + " '" + text + "'");
    }


    NumberFormatException (FieldCodec codec,
                           CharSequence text,
                           int i)
    {
        super (codec + ", index=" + i + ", character='" + text.charAt (i) + "'" + ": '" + text + "'");
    }


}
