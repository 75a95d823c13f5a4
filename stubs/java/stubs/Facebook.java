package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Facebook app (com.facebook.katana), which Robolectric's device lacks.
 * {@link #instalar} puts it on the device where the Facebook SDK looks for it: an activity for
 * PLATFORM_ACTIVITY and the PlatformProvider that lists the protocol versions it speaks. The SDK takes
 * only an app with Facebook's signature, or any app on its emulator (a "generic" brand) while the
 * calling app is debuggable: the setup makes the device so. {@link #recibir} is the app taking a
 * share: it reads the photos that the intent names, through their content uris.
 */
public final class Facebook {

    static final String PAQUETE = "com.facebook.katana";

    /** The app's PlatformProvider: one row a protocol version, in column "version". */
    public static class Versiones extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columnas, String seleccion, String[] argumentos, String orden) {
            MatrixCursor versiones = new MatrixCursor(new String[] {"version"});
            for (int version : new int[] {20140204, 20141028, 20170417}) {
                versiones.addRow(new Object[] {version});
            }
            return versiones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        @Override
        public int delete(Uri uri, String seleccion, String[] argumentos) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
            return 0;
        }
    }

    public static void instalar(Context context) {
        ShadowBuild.setBrand("generic");
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ProviderInfo proveedor = new ProviderInfo();
        proveedor.packageName = PAQUETE;
        proveedor.name = Versiones.class.getName();
        proveedor.authority = PAQUETE + ".provider.PlatformProvider";
        PackageInfo paquete = new PackageInfo();
        paquete.packageName = PAQUETE;
        paquete.providers = new ProviderInfo[] {proveedor};
        ShadowPackageManager dispositivo = shadowOf(context.getPackageManager());
        dispositivo.installPackage(paquete);
        ComponentName actividad = new ComponentName(PAQUETE, Facebook.class.getName());
        dispositivo.addActivityIfNotPresent(actividad);
        IntentFilter filtro = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        dispositivo.addIntentFilterForActivity(actividad, filtro);
        Robolectric.setupContentProvider(Versiones.class, proveedor.authority);
    }

    /** Takes the share that activity sent to the app; returns the photos it carries. */
    public static List<Bitmap> recibir(Activity activity) throws Exception {
        Intent compartir = shadowOf(activity).getNextStartedActivity();
        if (!PAQUETE.equals(compartir.getPackage())) {
            throw new IllegalStateException("not for the Facebook app: " + compartir);
        }
        Bundle argumentos = compartir.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        List<Bitmap> fotos = new ArrayList<>();
        for (String foto : argumentos.getStringArrayList("PHOTOS")) {
            try (InputStream entrada = activity.getContentResolver().openInputStream(Uri.parse(foto))) {
                fotos.add(BitmapFactory.decodeStream(entrada));
            }
        }
        return fotos;
    }
}
