/*
 * Tests FotografiaMain, the form where a photo is taken, an article code is looked up and a
 * bulletin is generated. Before each test, an ApiAlmacen server starts on a temporary folder and
 * Inicio.lanzar opens the launcher activity with the camera and Facebook packages installed. The
 * static helpers are also used by CompartirFBActivityTest and follow the app's order: tomarFoto,
 * then optionally buscar, then llenar, then the Generate button. Replies from the server arrive on
 * other threads, so tests poll with esperar while running the main looper.
 */
package com.gallarel.cacedesarrollo.almacenfacebook;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiAlmacen;

@RunWith(RobolectricTestRunner.class)
public class FotografiaMainTest {

    /**
     * Compared character for character with the app's toast after an upload succeeds.
     */
    static final String GUARDADA = "La fotografía ha sigo guardada correctamente";

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    ApiAlmacen api;
    FotografiaMain main;

    @Before
    public void abrir() throws Exception {
        api = new ApiAlmacen(carpeta.getRoot());
        api.start();
        main = (FotografiaMain) Inicio.lanzar();
    }

    @After
    public void cerrar() {
        api.stop();
    }

    /** Runs the main looper until the condition holds (answers of other threads), for 10 s at most. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Each round checks the condition, fails once 10000 ms have passed, runs the tasks posted
        // to the main looper, where server replies land, then sleeps 10 ms.
        for (long fin = System.currentTimeMillis() + 10000; !condicion.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("no answer in time", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the preview and lets the camera stand-in take the photo; returns its path. */
    static String tomarFoto(FotografiaMain main) throws Exception {
        // The click starts ACTION_IMAGE_CAPTURE; disparar consumes that request, writes a 400×300
        // JPEG of the colour to its output URI and returns RESULT_OK, after which the app keeps
        // the path under "ruta" in the default preferences.
        main.preview.performClick();
        stubs.Camara.disparar(main, Color.BLUE);
        return PreferenceManager.getDefaultSharedPreferences(main).getString("ruta", null);
    }

    /** Types the code and leaves the field; returns the description label once the API has answered. */
    static String buscar(FotografiaMain main, String codigo) throws InterruptedException {
        main.inCodigo.requestFocus();
        main.inCodigo.setText(codigo);
        // The label is cleared first so the wait ends on this lookup's answer, not on the text a
        // previous lookup left.
        main.lblDescripcion.setText("");
        // Moving the focus off the code field is what starts the lookup.
        main.inMarca.requestFocus();
        esperar(() -> main.lblDescripcion.length() > 0);
        return main.lblDescripcion.getText().toString();
    }

    static void llenar(FotografiaMain main, String codigo) {
        // Only sets text, with no focus change, so no lookup starts.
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
        // The rule that sets this error rejects a code made only of spaces.
        assertEquals("Ingresa un código válido", String.valueOf(main.inCodigo.getError()));

        // The error is cleared by hand so the null below shows that a valid code sets no error,
        // rather than showing only that an old one was removed.
        main.inCodigo.setError(null);
        main.inCodigo.requestFocus();
        main.inCodigo.setText("A1");
        main.inMarca.requestFocus();
        assertNull(main.inCodigo.getError());
    }

    @Test
    public void buscaElArticuloYSuPrecio() throws Exception {
        assertEquals("Llanta 185/65 R15", buscar(main, "ll1515"));
        assertEquals(1850.5f, main.precio, 0);
        assertEquals("Rin de aluminio 14\"", buscar(main, "RI1400"));
        assertEquals(2499f, main.precio, 0);
        // Only the price is checked: this article yields 0.
        buscar(main, "TP0100");
        assertEquals(0f, main.precio, 0);
        assertEquals("Aceite sintético 5W-30 1 L", buscar(main, "AC0530"));
        assertEquals(189.9f, main.precio, 0);

        // The previous lookup left a price of 189.9, so these checks also show that a failed
        // lookup resets the description and the price.
        assertEquals("...", buscar(main, "XX9999"));
        assertEquals("Artículo no encontrado o no hay en stock", ShadowToast.getTextOfLatestToast());
        assertNull(main.descripcion);
        assertEquals(0f, main.precio, 0);
    }

    @Test
    public void tomaLaFotoConLaCamara() throws Exception {
        main.preview.performClick();
        // peek leaves the request queued, so disparar can still take it.
        Intent pedido = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.getAction());
        Uri destino = pedido.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a content URI whose authority is the app's package name.
        assertEquals("com.gallarel.cacedesarrollo.almacenfacebook", destino.getAuthority());

        stubs.Camara.disparar(main, Color.BLUE);
        String ruta = PreferenceManager.getDefaultSharedPreferences(main).getString("ruta", null);
        assertEquals(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), new File(ruta).getParentFile());
        assertTrue(new File(ruta).length() > 0);
        assertEquals(ruta, ShadowToast.getTextOfLatestToast());
        // The preview image loads asynchronously, so the test waits until it has a width.
        esperar(() -> main.preview.getDrawable() != null && main.preview.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void generarPideFotoYCodigo() throws Exception {
        // With no photo, Generate only shows a toast.
        main.btnGenerar.performClick();
        assertEquals("Debes tomar una foto a un artículo primero", ShadowToast.getTextOfLatestToast());

        tomarFoto(main);
        main.btnGenerar.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Falta código", ((TextView) dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // tomarFoto already consumed the camera request, so null here means no bulletin was
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void generarSubeLaFotoYAbreElBoletin() throws Exception {
        String ruta = tomarFoto(main);
        // The lookup fills in the description and price that the bulletin intent carries.
        buscar(main, "LL1515");
        llenar(main, "LL1515");
        main.btnGenerar.performClick();

        Intent boletin = shadowOf(main).getNextStartedActivity();
        assertEquals(CompartirFBActivity.class.getName(), boletin.getComponent().getClassName());
        assertEquals(ruta, boletin.getStringExtra("imagen"));
        assertEquals("LL1515", boletin.getStringExtra("codigo"));
        assertEquals("Llanta 185/65 R15", boletin.getStringExtra("descripcion"));
        assertEquals(1850.5f, boletin.getFloatExtra("precio", 0), 0);
        assertEquals("Marca", boletin.getStringExtra("marca"));
        assertEquals("Con garantía", boletin.getStringExtra("observaciones"));

        // The upload finishes after the bulletin intent is started, so the test waits for its
        // toast before reading the file the server stored under foto/code/name.
        esperar(() -> GUARDADA.equals(ShadowToast.getTextOfLatestToast()));
        File subida = new File(carpeta.getRoot(), "foto/LL1515/" + new File(ruta).getName());
        assertArrayEquals(Files.readAllBytes(Paths.get(ruta)), Files.readAllBytes(subida.toPath()));
    }

    @Test
    public void atrasDosVecesEnDosSegundosSale() throws Exception {
        File fotos = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        tomarFoto(main);

        main.onBackPressed();
        assertEquals("Presiona una vez más atrás para salir", ShadowToast.getTextOfLatestToast());
        // Advances the main looper's clock by 2 s, so the next press falls outside the exit window
        // and only warns again.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // A press straight after the warning finishes the activity, and the photo taken earlier is
        // gone from the pictures folder.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0, fotos.list().length);
    }
}
