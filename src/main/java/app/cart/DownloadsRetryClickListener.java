/*
 * Click handler for DownloadsFragment: puts it into its loading state and starts a reload. When
 * the fragment's session has expired, it sends a token request first.
 */
package app.cart;

import android.view.View;

import app.network.model.TokenRequest;

/**
 * Click handler for DownloadsFragment. It hides the list, the empty view and the error view, shows
 * progress, then starts loading purchases.
 */
public final class DownloadsRetryClickListener implements View.OnClickListener {
  public final DownloadsFragment fragment;

  public DownloadsRetryClickListener(final DownloadsFragment fragment) {
    this.fragment = fragment;
  }

  @Override public final void onClick(final View v) {
    final DownloadsFragment fragment = this.fragment;
    // All three content views are hidden, so only the progress bar is visible while loading.
    fragment.downloadsList.setVisibility(View.GONE);
    fragment.emptyView.setVisibility(View.GONE);
    fragment.errorView.setVisibility(View.GONE);
    fragment.progressBar.setVisibility(View.VISIBLE);

    // With an expired session it first posts the stored credentials for a token. DownloadsTokenCallback
    // then loads purchases; otherwise purchases load at once.
    if (fragment.token.isExpired()) {
      // The request goes through the fragment's own api and sends the session's username and
      // password.
      fragment.api.postToken(
          new TokenRequest(2L, fragment.token.getUsername(), fragment.token.getPassword()))
                           .enqueue(new app.cart.DownloadsTokenCallback(fragment));
    } else {
      fragment.loadPurchases();
    }
  }
}
