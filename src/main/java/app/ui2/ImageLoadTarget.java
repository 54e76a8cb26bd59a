package app.ui2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import t2.CustomTarget;
import u2.Transition;

class ImageLoadTarget extends CustomTarget {

    final WebAppInterface webAppInterface;
    final SubsamplingScaleImageView imageView;

    ImageLoadTarget(WebAppInterface webAppInterface, SubsamplingScaleImageView imageView) {
        this.webAppInterface = webAppInterface;
        this.imageView = imageView;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onResourceReady(Object resource,
                                Transition transition) {
        showBitmap((Drawable) resource, transition);
    }

    public void showBitmap(Drawable resource,
                           Transition transition) {
        imageView.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
    }
}
