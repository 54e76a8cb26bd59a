/*
 * Glide target that puts a decoded drawable into a SubsamplingScaleImageView.
 * showImageBase64Dialog creates one per image, and onResourceReady hands the finished drawable to
 * showBitmap.
 */
package app.ui2;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class ImageLoadTarget extends CustomTarget<Drawable> {

    final WebAppInterface webAppInterface;
    final SubsamplingScaleImageView imageView;

    ImageLoadTarget(WebAppInterface webAppInterface, SubsamplingScaleImageView imageView) {
        this.webAppInterface = webAppInterface;
        this.imageView = imageView;
    }

    /**
     * Empty, so the view keeps the image it already shows when Glide clears this request.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource,
                                @Nullable Transition<? super Drawable> transition) {
        showBitmap(resource, transition);
    }

    public void showBitmap(Drawable resource,
                           Transition transition) {
        // The cast requires Glide to have delivered a BitmapDrawable; its bitmap is wrapped as an
        // ImageSource, and the transition argument is ignored.
        imageView.setImage(ImageSource.bitmap(((BitmapDrawable) resource).getBitmap()));
    }
}
