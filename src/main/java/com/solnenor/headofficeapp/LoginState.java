/*
 * Holds one integer login state, starting at INIT, chosen from the constants below.
 */
package com.solnenor.headofficeapp;

public class LoginState
{

    public final static int INIT = 0, HAS_USER = 1, HAS_PASSWORD = 2, HAS_REFRESHTOKEN=3,  LOGIN = 10, RESET_PASSWORD =20, LOGOUT = 30;
    public int Current;
    LoginState()
    {
        Current =INIT;
    }
}
