/*
 * Declares an abstract class with only an empty companion object and no behavior of its own.
 */
package app.health

abstract class ReaderRegistry {

    companion object
}
