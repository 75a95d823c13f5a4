/*
 * Drives CompartirFBActivity, the bulletin screen, on Robolectric with an ApiAlmacen server that
 * each test starts on its own temporary folder and stops afterwards. abrirBoletin reaches the
 * screen the way a user does: it takes a photo, fills the form in FotografiaMain and generates,
 * then builds the activity from the intent that FotografiaMain started. The tests check the
 * composed image saved on the device, its upload to the server, the share handed to the Facebook
 * app, the default descriptions, the centred crop and the crop canvas.
 */
package com.gallarel.cacedesarrollo.almacenfacebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiAlmacen;

@RunWith(RobolectricTestRunner.class)
public class CompartirFBActivityTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    ApiAlmacen api;

    @Before
    public void iniciarApi() throws Exception {
        // ApiAlmacen writes uploads under this folder, so each test sees only its own files.
        api = new ApiAlmacen(carpeta.getRoot());
        api.start();
    }

    @After
    public void cerrarApi() {
        // The server binds the fixed port 8181, so it must stop before the next test's server can
        // start.
        api.stop();
    }

    /** From the start: photo, code A1 and the fields, Generate; then the bulletin screen that it opens. */
    static CompartirFBActivity abrirBoletin(String descripcion) throws Exception {
        FotografiaMain main = (FotografiaMain) Inicio.lanzar();
        FotografiaMainTest.tomarFoto(main);
        FotografiaMainTest.llenar(main, "A1");
        main.btnGenerar.performClick();
        // Waits for the photo upload's answer, which comes from another thread, so it is handled
        // before the bulletin screen is built.
        FotografiaMainTest.esperar(() -> FotografiaMainTest.GUARDADA.equals(ShadowToast.getTextOfLatestToast()));
        // Overrides the description that FotografiaMain sent, so tests can pass any text,
        // including null and the empty string.
        Intent intent = shadowOf(main).getNextStartedActivity().putExtra("descripcion", descripcion);
        return Robolectric.buildActivity(CompartirFBActivity.class, intent).setup().get();
    }

    /**
     * Counts pixels of exactly this colour in rows desdeY up to, but not including, hastaY, across
     * the whole width; a 140-row band of a 2000-wide image has at most 280000 such pixels.
     */
    static int contar(Bitmap imagen, int desdeY, int hastaY, int color) {
        int cuenta = 0;
        for (int y = desdeY; y < hastaY; y++) {
            for (int x = 0; x < imagen.getWidth(); x++) {
                cuenta += imagen.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return cuenta;
    }

    @Test
    public void componeYGuardaElBoletin() throws Exception {
        CompartirFBActivity boletin = abrirBoletin("Llanta 15");

        File png = new File(boletin.pathBoletin);
        assertEquals(boletin.getExternalFilesDir(Environment.DIRECTORY_PICTURES), png.getParentFile());
        assertEquals(boletin.pathBoletin, ShadowToast.getTextOfLatestToast());
        Bitmap guardado = BitmapFactory.decodeFile(boletin.pathBoletin);
        assertEquals(2000, guardado.getWidth());
        assertEquals(2900, guardado.getHeight());
        // The camera's photo is a blue JPEG, so this pixel is checked by ranges, not by an exact
        // colour.
        int foto = guardado.getPixel(1150, 1200);
        assertTrue(Color.blue(foto) > 200 && Color.red(foto) < 60);
        // Each band is checked by a minimum count of its text colour rather than exact pixels, so
        // small shifts in text layout still pass.
        assertTrue("description", contar(guardado, 200, 340, Color.parseColor("#ad0000")) > 500);
        assertTrue("price", contar(guardado, 1860, 2070, Color.YELLOW) > 5000);
        assertTrue("brand, line, version, model", contar(guardado, 2290, 2380, Color.parseColor("#000100")) > 500);
        assertTrue("remarks", contar(guardado, 2550, 2680, Color.parseColor("#ad0000")) > 500);
        Bitmap vista = ((BitmapDrawable) boletin.compartirPreview.getDrawable()).getBitmap();
        assertEquals(2000, vista.getWidth());
    }

    @Test
    public void guardaElBoletinEnElServidor() throws Exception {
        CompartirFBActivity boletin = abrirBoletin("Llanta 15");
        boletin.btnSaveServer.performClick();
        FotografiaMainTest.esperar(() -> FotografiaMainTest.GUARDADA.equals(ShadowToast.getTextOfLatestToast()));
        // The server stores uploads as tipo/codigo/file name, here type boletin and code A1, which
        // llenar typed.
        File subido = new File(carpeta.getRoot(), "boletin/A1/" + new File(boletin.pathBoletin).getName());
        assertArrayEquals(Files.readAllBytes(Paths.get(boletin.pathBoletin)), Files.readAllBytes(subido.toPath()));
    }

    @Test
    public void compartirEntregaElBoletinAFacebook() throws Exception {
        CompartirFBActivity boletin = abrirBoletin("Llanta 15");
        boletin.btnFacebook.performClick();
        // Reads the photos through the content URIs named in the share's arguments; there must be
        // exactly one, with the saved bulletin's size.
        List<Bitmap> fotos = stubs.Facebook.recibir(boletin);
        assertEquals(1, fotos.size());
        assertEquals(2000, fotos.get(0).getWidth());
        assertEquals(2900, fotos.get(0).getHeight());
    }

    @Test
    public void descripcionNulaOVacia() throws Exception {
        assertEquals("Producto No Disponible", abrirBoletin(null).descripcion);
        assertEquals("Sin descripción", abrirBoletin("").descripcion);
    }

    @Test
    public void recortaAlCentro() {
        Bitmap imagen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(Color.WHITE);
        Paint rojo = new Paint();
        rojo.setColor(Color.RED);
        new Canvas(imagen).drawRect(30, 40, 70, 60, rojo);

        // Arguments are height 20 and width 40; centring in 100×100 gives the origin ((100-40)/2,
        // (100-20)/2) = (30, 40), so the crop is exactly the red rectangle and both opposite
        // corners are red.
        Bitmap recorte = CompartirFBActivity.cropBitmap(imagen, 20, 40);
        assertEquals(40, recorte.getWidth());
        assertEquals(20, recorte.getHeight());
        assertEquals(Color.RED, recorte.getPixel(0, 0));
        assertEquals(Color.RED, recorte.getPixel(39, 19));
    }

    @Test
    public void iniciaElCanvasDeRecorteConLaFoto() throws Exception {
        CompartirFBActivity boletin = abrirBoletin("Llanta 15");
        boletin.iniciaCanvas();
        // The canvas bitmap takes the screen size with width and height swapped.
        assertEquals(boletin.screenHeight, boletin.imgRecortada.getWidth());
        assertEquals(boletin.screenWidth, boletin.imgRecortada.getHeight());
        assertNotNull(boletin.canvas);
    }
}
