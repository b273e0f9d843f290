/*
 * Enumerates device types, each with a display name. Constants declared without an argument use
 * their own name; the others carry a shorter label, such as Hands for HandTracking.
 */
package com.soldarex.vdf.core.model;

public enum SparseDeviceType {
   Audio,
   EyeTracking("Eye"),
   Generic,
   Gestures,
   GraphicsView("Graphics"),
   HandTracking("Hands"),
   Headpose("Head"),
   Identity,
   ImageTracking,
   Input,
   LifecycleManager("Lifecycle"),
   Meshing("Mesh"),
   Peripheral,
   PersistentCoordFrame("PCFs"),
   Planes,
   Playback,
   Raycast("Ray"),
   Recorder,
   Shim,
   VirtualRoomServer("Room");

   private String displayName;

   SparseDeviceType() {
      // This enum does not override toString, so the result is the constant name, e.g. Audio.
      displayName = toString();
   }

   SparseDeviceType(String displayName) {
      this.displayName = displayName;
   }

   public String displayName() {
      return displayName;

   }
}
