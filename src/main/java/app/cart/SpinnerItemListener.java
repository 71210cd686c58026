/*
 * Reloads ProductsFragment's products each time the spinner reports a selection. When nothing is
 * selected, it does nothing.
 */
package app.cart;

import android.view.View;
import android.widget.AdapterView;

public class SpinnerItemListener
  implements AdapterView.OnItemSelectedListener {

    public final ProductsFragment fragment;

    public SpinnerItemListener(ProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(
      AdapterView<?> adapterView,
      View view,
      int pos,
      long id
    ) {
        fragment.loadProducts();
    }


    /**
     * A cleared selection leaves the current product list as it is.
     */
    @Override
    public void onNothingSelected(
      AdapterView<?> adapterView
    ) {}
}
