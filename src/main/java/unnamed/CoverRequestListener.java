package unnamed;

import com.squareup.picasso.Callback;

/**
 * Told by the image loader when a cover requested through ImageRequester is shown or failed.
 */
public interface CoverRequestListener extends Callback {
}
