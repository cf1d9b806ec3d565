// Stand-in for the WdImage library: builds the fetch of one image URL.
package com.qualator.wdimage.imagelib.fetch;

import com.qualator.wdimage.imagelib.WdImage;
import com.qualator.wdimage.imagelib.request.callback.WdImageFetchListener;

public class WdFetcherBuilder {
    private final String url;
    private WdImageFetchListener listener;

    private WdFetcherBuilder(String url) {
        this.url = url;
    }

    public static WdFetcherBuilder newBuilderWithString(String url) {
        return new WdFetcherBuilder(url);
    }

    /**
     * Only the callback behaviour is offered, so there is nothing to keep.
     */
    public WdFetcherBuilder setFetchBehavior(FetchImgForCallback behavior) {
        return this;
    }

    public WdFetcherBuilder setCallBack(WdImageFetchListener listener) {
        this.listener = listener;
        return this;
    }

    public WdImage build() {
        return new WdImage(url, listener);
    }
}
