package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the phone's camera app, which Robolectric's device lacks. {@link #instalar} makes it
 * answer ACTION_IMAGE_CAPTURE on the device; {@link #disparar} takes the picture that an activity
 * asked for: it writes a JPEG of one colour to the uri given in EXTRA_OUTPUT and hands RESULT_OK back.
 */
public final class Camara {

    public static void instalar(Context context) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "stubs.camara";
        info.activityInfo.name = Camara.class.getName();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
    }

    public static void disparar(Activity activity, int color) throws IOException {
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        Uri destino = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap foto = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        foto.eraseColor(color);
        try (OutputStream out = activity.getContentResolver().openOutputStream(destino)) {
            foto.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent());
    }
}
