/*
 * Stand-in for the host platform's upload listener (kd.bos). The project's plug-ins register as
 * one but override no upload event, so it declares none.
 */
package kd.bos.form.control.events;

public interface UploadListener {
}
