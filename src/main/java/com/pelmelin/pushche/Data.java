/*
 * Holds a message text, its code and a Context as plain public fields.
 */
package com.pelmelin.pushche;

import android.content.Context;

class Data {
    public String Message;
    public String Code;
    public Context Context;
}
