/*
 * Stand-in for the host platform's form plug-in interface (kd.bos).
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
