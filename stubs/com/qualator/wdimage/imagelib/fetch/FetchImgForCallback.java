// Stand-in for the WdImage library: the behaviour that hands the fetched bitmap to the callback.
package com.qualator.wdimage.imagelib.fetch;

public class FetchImgForCallback {
}
