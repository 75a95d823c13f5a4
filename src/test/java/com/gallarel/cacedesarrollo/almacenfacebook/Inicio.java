package com.gallarel.cacedesarrollo.almacenfacebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ApiAlmacen;

/**
 * The app's start (README): starts the store API's stand-in, opens the activity that the manifest
 * names as LAUNCHER on Robolectric's device, with the stand-ins installed, and writes what the
 * screen shows to target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Inicio {

    @Test
    public void inicio() throws Exception {
        new ApiAlmacen(new File("target/almacen-api")).start();
        Activity activity = lanzar();
        View pantalla = activity.getWindow().getDecorView();
        Bitmap captura = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(captura));
        try (OutputStream out = new FileOutputStream("target/inicio.png")) {
            captura.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Installs the stand-ins and starts the LAUNCHER activity as the launcher does. */
    static Activity lanzar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric keeps static state between tests: FileProvider's cached roots name an earlier test's folders
        Field raices = FileProvider.class.getDeclaredField("sCache");
        raices.setAccessible(true);
        ((Map<?, ?>) raices.get(null)).clear();
        stubs.Camara.instalar(context);
        stubs.Facebook.instalar(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo lanzador = context.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> clase = Class.forName(lanzador.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }
}
