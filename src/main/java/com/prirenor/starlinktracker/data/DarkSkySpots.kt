/*
 * Keeps a fixed list of ten Puerto Rico observing spots, each with an id, a name, coordinates and
 * English and Spanish notes, and renders the list as a GeoJSON FeatureCollection string. geoJson
 * writes the JSON by hand with joinToString. It emits one Point feature per spot, in list order,
 * whose only property is the spot id. Coordinates are written longitude first, as GeoJSON
 * requires. Names and notes are left out, so whatever reads the map layer must look up a feature's
 * id in PUERTO_RICO to get them.
 */
package com.prirenor.starlinktracker.data

/** Curated dark-sky observing spots in Puerto Rico. */
object DarkSkySpots {
    /**
     * Ids run 1 to 10 without repeats because geoJson emits only the id; west longitudes are
     * negative, so Cabo Rojo sits at -67.192.
     */
    val PUERTO_RICO = listOf(
        DarkSpot(1, "Los Morrillos, Cabo Rojo", 17.934, -67.192, "Lighthouse cliffs on the SW tip - wide open sky to the south and west",
            "Acantilados del faro en la punta suroeste: cielo abierto al sur y al oeste"),
        DarkSpot(2, "Bosque Seco de Guánica", 17.970, -66.860, "Dry forest, little light and few clouds",
            "Bosque seco, poca luz y pocas nubes"),
        DarkSpot(3, "La Parguera, Lajas", 17.972, -67.046, "Bioluminescent bay - dark nights, combine with a boat tour",
            "Bahía bioluminiscente: noches oscuras, combínalo con un paseo en bote"),
        DarkSpot(4, "Maricao (Monte del Estado)", 18.157, -66.980, "High in the western mountains, above much of the haze",
            "En lo alto de las montañas del oeste, por encima de gran parte de la neblina"),
        DarkSpot(5, "Toro Negro, Jayuya/Villalba", 18.172, -66.495, "Central mountains, one of the darkest inland spots",
            "Montañas centrales, uno de los sitios más oscuros del interior"),
        DarkSpot(6, "Arecibo (Observatorio)", 18.344, -66.753, "Karst country around the old observatory",
            "Zona cársica alrededor del antiguo observatorio"),
        DarkSpot(7, "Sun Bay, Vieques", 18.094, -65.459, "Island skies, very little light pollution",
            "Cielo de isla, muy poca contaminación lumínica"),
        DarkSpot(8, "Playa Flamenco, Culebra", 18.329, -65.318, "Remote beach with a dark northern sky",
            "Playa remota con cielo oscuro hacia el norte"),
        DarkSpot(9, "Isla de Mona", 18.087, -67.894, "The darkest sky in Puerto Rico (permit and boat needed)",
            "El cielo más oscuro de Puerto Rico (requiere permiso y bote)"),
        DarkSpot(10, "Punta Higüero, Rincón", 18.363, -67.270, "West-facing point, great for passes low in the west",
            "Punta mirando al oeste, ideal para pases bajos por el oeste"),
    )

    /** FeatureCollection string of the spots (coordinates only, lon/lat order). */
    fun geoJson(): String = PUERTO_RICO.joinToString(",", prefix = "{\"type\":\"FeatureCollection\",\"features\":[", postfix = "]}") { d ->
        "{\"type\":\"Feature\",\"properties\":{\"id\":${d.id}},\"geometry\":{\"type\":\"Point\",\"coordinates\":[${d.lon},${d.lat}]}}"
    }
}
