package app.value

/**
 * A height or weight is stored as a float; read as a double it carries float noise
 * (72.30000305 for 72.3). This gives the float's own shortest decimal value back.
 */
fun Double.heightOrWeightAsDouble(): Double = toFloat().toString().toDouble()
