/*
 * Retries loading ProfileFragment's recipients. It hides the error layout, shows the loading
 * dialog, and then either loads at once or, when the fragment's session reports it expired, first
 * requests a new token through RefreshTokenCallback.
 */
package app.cart;

import android.view.View;

import app.network.model.TokenRequest;

public final class RefreshClickListener implements View.OnClickListener {

    public final ProfileFragment fragment;


    public RefreshClickListener(ProfileFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View v) {
        ProfileFragment f = fragment;
        f.errorLayout.setVisibility(View.GONE);
        f.loadingDialog.show();
        if (f.session.isExpired()) {
            f.api.postToken(
              new TokenRequest(2L, f.session.getRefreshToken(),
              f.session.getClientId())
              ).enqueue(new RefreshTokenCallback(f));
        } else {
            f.loadRecipients();
        }
    }
}
