package unnamed;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Requests an image by its address: with(context).load(url).build() hands the request to Picasso,
 * which loads it into a view.
 */
public final class ImageRequester {

    private final Context context;
    private String url;

    private ImageRequester(Context context) {
        this.context = context;
    }

    public static ImageRequester with(Context context) {
        return new ImageRequester(context);
    }

    public ImageRequester load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Each call makes a new Picasso request for the address last passed to load.
     */
    public RequestCreator build() {
        return Picasso.with(context).load(url);
    }
}
