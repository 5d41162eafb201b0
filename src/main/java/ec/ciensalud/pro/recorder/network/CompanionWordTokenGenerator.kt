/*
 * Builds readable random tokens from two different vocabulary words and a two-digit number joined
 * by hyphens, drawing every value from one shared SecureRandom.
 */
package ec.ciensalud.pro.recorder.network

import java.security.SecureRandom

/** Genera tokens legibles de la forma "palabra-palabra-NN". */
object CompanionWordTokenGenerator {
    /**
     * All calls to generate share this instance, and each token takes three draws from it.
     */
    private val rng = SecureRandom()
    /**
     * Words are picked by index, so the array size sets the range of rng.nextInt. It needs at
     * least two entries for the distinct-word step, and the entries should stay unique because
     * indexOf returns the first match.
     */
    private val vocab =
        arrayOf(
            "salvia",
            "pulso",
            "farol",
            "brisa",
            "cedro",
            "amparo",
            "norte",
            "prisma",
            "laurel",
            "cauce",
            "aurora",
            "cumbre",
            "senda",
            "faro",
            "trigo",
            "ambar",
            "coral",
            "roble",
            "valle",
            "lumen",
            "nexo",
            "savia",
            "delta",
            "astro",
            "origen",
            "firme",
            "calma",
            "verde",
            "claro",
            "brote",
            "pilar",
            "aliso",
            "mirto",
            "olivo",
            "palma",
            "sauce",
            "menta",
            "lirio",
            "arena",
            "roca",
            "nieve",
            "nube",
            "viento",
            "fuego",
            "agua",
            "tierra",
            "solaz",
            "vigor",
            "ritmo",
            "latido",
            "signo",
            "pauta",
            "guia",
            "marco",
            "sello",
            "llave",
            "puente",
            "ancla",
            "rumbo",
            "meta",
            "cima",
            "base",
            "eje",
            "foco",
        )

    fun generate(): String {
        val first = vocab[rng.nextInt(vocab.size)]
        val candidate = vocab[rng.nextInt(vocab.size)]
        // Si se repite la palabra, se desplaza desde la primera para obtener otra distinta
        val second =
            if (candidate == first) {
                // The offset falls in 1..size-1 and is taken modulo size, so it never lands back
                // on the first word; with size 64, index 62 and offset 5 give (62+5)%64 = 3.
                vocab[(vocab.indexOf(first) + rng.nextInt(vocab.size - 1) + 1) % vocab.size]
            } else {
                candidate
            }
        // rng.nextInt(90) + 10 spans 10..99, so the suffix always has two digits, as in
        // "cedro-faro-47".
        return "%s-%s-%02d".format(first, second, rng.nextInt(90) + 10)
    }
}
