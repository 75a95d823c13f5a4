package com.gallarel.cacedesarrollo.almacenfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FotografiaMainTest {

    FotografiaMain main;

    @Before
    public void abrir() throws Exception {
        main = (FotografiaMain) Inicio.lanzar();
    }

    /** Runs the main looper until the condition holds (answers of other threads), for 10 s at most. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (long fin = System.currentTimeMillis() + 10000; !condicion.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("no answer in time", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the preview and lets the camera stand-in take the photo; returns its path. */
    static String tomarFoto(FotografiaMain main) throws Exception {
        main.preview.performClick();
        stubs.Camara.disparar(main, Color.BLUE);
        return PreferenceManager.getDefaultSharedPreferences(main).getString("ruta", null);
    }

    static void llenar(FotografiaMain main, String codigo) {
        main.inCodigo.setText(codigo);
        main.inMarca.setText("Marca");
        main.inModelo.setText("Modelo");
        main.inVersion.setText("Versión");
        main.inLinea.setText("Línea");
        main.inObservaciones.setText("Con garantía");
    }

    @Test
    public void abreElFormulario() {
        int[] vistas = {R.id.imgPreview, R.id.inCodigo, R.id.inMarca, R.id.inModelo, R.id.inVersion,
                R.id.inLinea, R.id.inObservación, R.id.lblDescripcion, R.id.btnGenerar};
        for (int id : vistas) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void codigoEnBlancoMarcaErrorAlSalir() {
        main.inCodigo.requestFocus();
        main.inCodigo.setText("  ");
        main.inMarca.requestFocus();
        assertEquals("Ingresa un código válido", String.valueOf(main.inCodigo.getError()));

        main.inCodigo.setError(null);
        main.inCodigo.requestFocus();
        main.inCodigo.setText("A1");
        main.inMarca.requestFocus();
        assertNull(main.inCodigo.getError());
    }

    @Test
    public void tomaLaFotoConLaCamara() throws Exception {
        main.preview.performClick();
        Intent pedido = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        Uri destino = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.gallarel.cacedesarrollo.almacenfacebook", destino.getAuthority());

        stubs.Camara.disparar(main, Color.BLUE);
        String ruta = PreferenceManager.getDefaultSharedPreferences(main).getString("ruta", null);
        assertEquals(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), new File(ruta).getParentFile());
        assertTrue(new File(ruta).length() > 0);
        assertEquals(ruta, ShadowToast.getTextOfLatestToast());
        esperar(() -> main.preview.getDrawable() != null);
    }

    @Test
    public void generarPideFotoYCodigo() throws Exception {
        main.btnGenerar.performClick();
        assertEquals("Debes tomar una foto a un artículo primero", ShadowToast.getTextOfLatestToast());

        tomarFoto(main);
        main.btnGenerar.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Falta código", ((TextView) dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void generarAbreElBoletinConLosDatos() throws Exception {
        String ruta = tomarFoto(main);
        llenar(main, "A1");
        main.btnGenerar.performClick();

        Intent boletin = shadowOf(main).getNextStartedActivity();
        assertEquals(CompartirFBActivity.class.getName(), boletin.getComponent().getClassName());
        assertEquals(ruta, boletin.getStringExtra("imagen"));
        assertEquals("A1", boletin.getStringExtra("codigo"));
        assertEquals("Marca", boletin.getStringExtra("marca"));
        assertEquals("Con garantía", boletin.getStringExtra("observaciones"));
    }

    @Test
    public void atrasDosVecesEnDosSegundosSale() throws Exception {
        File fotos = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        tomarFoto(main);

        main.onBackPressed();
        assertEquals("Presiona una vez más atrás para salir", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, fotos.list().length);
    }
}
