package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store's REST API (almacen-api.example:8181, which can't be had here; stubs/hosts
 * points the name at this machine). It answers only what the app calls: the article look-up, from
 * the data file stubs/articulos.tsv, and the image upload, stored under its folder as TIPO/CODIGO/FILE.
 */
public class ApiAlmacen extends NanoHTTPD {

    private final File carpeta;

    public ApiAlmacen(File carpeta) {
        super(8181);
        this.carpeta = carpeta;
    }

    @Override
    public Response serve(IHTTPSession sesion) {
        try {
            if (sesion.getMethod() == Method.GET && sesion.getUri().equals("/RestAppAlmacen/v1")) {
                return buscar(sesion.getParms().get("codigo"));
            }
            if (sesion.getMethod() == Method.POST && sesion.getUri().equals("/RestAppAlmacen/v1/guardarImagen.php")) {
                return guardar(sesion);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, sesion.getUri());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private Response buscar(String codigo) throws Exception {
        JSONObject respuesta = new JSONObject().put("estado", "404");
        List<String> lineas = Files.readAllLines(Paths.get("stubs/articulos.tsv"));
        String[] campos = lineas.get(0).split("\t");
        for (String linea : lineas.subList(1, lineas.size())) {
            String[] valores = linea.split("\t", -1);
            if (valores[0].equals(codigo)) {
                JSONObject articulo = new JSONObject();
                for (int i = 1; i < campos.length; i++) {
                    articulo.put(campos[i], valores[i]);
                }
                respuesta.put("estado", "200").put("articulo", new JSONArray().put(articulo));
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", respuesta.toString());
    }

    private Response guardar(IHTTPSession sesion) throws Exception {
        Map<String, String> archivos = new HashMap<>();
        sesion.parseBody(archivos);
        String ruta = texto(archivos, "tipo") + "/" + texto(archivos, "codigo") + "/" + sesion.getParms().get("imagen");
        File destino = new File(carpeta, ruta);
        destino.getParentFile().mkdirs();
        Files.copy(Paths.get(archivos.get("imagen")), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String respuesta = new JSONObject().put("estado", "200").put("ruta", ruta).toString();
        return newFixedLengthResponse(Response.Status.OK, "application/json", respuesta);
    }

    /** A text field of the upload: the app's client sends each one as a part with a content type, which NanoHTTPD keeps as a file. */
    private static String texto(Map<String, String> archivos, String nombre) throws Exception {
        return new String(Files.readAllBytes(Paths.get(archivos.get(nombre))), StandardCharsets.UTF_8);
    }
}
