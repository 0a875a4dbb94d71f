/*
 * Integer codes for an invitation's state, numbered one to four.
 */
package com.fendavel.irisco.wuws.model;

public class UserInvitationState {
    public static final int Pending = 1;
    public static final int Approved = 2;
    public static final int Rejected = 3;
    public static final int Expired = 4;
}
