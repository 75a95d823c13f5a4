package com.gallarel.cacedesarrollo.almacenfacebook;

/**
 * Elemento de la lista de recortes (CropModelArrayList) de CompartirFBActivity.
 */
public class CropModel {
}
