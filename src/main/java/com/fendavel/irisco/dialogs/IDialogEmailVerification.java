/*
 * Empty marker interface for email verification dialog types.
 */
package com.fendavel.irisco.dialogs;

public interface IDialogEmailVerification
{
}
