package app.bluetooth.control;

/**
 * Base of the device controllers (LaserController). It holds no state; subclasses release their
 * device hooks in finalize and call through to this one.
 */
abstract class BaseController {
}
