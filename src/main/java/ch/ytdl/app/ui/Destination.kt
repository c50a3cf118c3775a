/*
 * Lists the app's navigation destinations, each carrying its displayed title.
 */
package ch.ytdl.app.ui

enum class Destination(val title: String) {
    Home("Start"),
    Downloads("Downloads"),
    Settings("Einstellungen"),
}
