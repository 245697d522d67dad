/*
 * Lets a hosted fragment veto the back key: returning false keeps the screen open.
 */
package com.nortator.base.dialog;

public interface BackInterceptor {

	boolean canGoBack();

}
