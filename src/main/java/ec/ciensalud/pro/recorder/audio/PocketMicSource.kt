/*
 * The four microphone sources the capture manager routes between, each with the Spanish label the
 * picker shows and the wire id sent to telemetry as mic_source.
 */
package ec.ciensalud.pro.recorder.audio

enum class PocketMicSource(val labelEs: String, val wireId: String) {
    BUILTIN_POCKET_DSP("Micrófono del teléfono (Modo Bolsillo)", "builtin_pocket_dsp"),
    BLE_HEADSET("Micrófono Bluetooth", "ble_headset"),
    USB_LAVALIER("Micrófono USB-C", "usb_lavalier"),
    WIRED_HEADSET("Micrófono de solapa", "wired_headset"),
}
