package uts.sdk.modules.geekseekFilepicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * A picked or opened file: display name, source URI, byte size, MIME type and, when known, a
 * local path ("" otherwise).
 */
open class NativePickedFile (
  @JsonNotNull
  var name: String,
  @JsonNotNull
  var uri: String,
  @JsonNotNull
  var size: Number,
  @JsonNotNull
  var type: String,
  @JsonNotNull
  var localPath: String,
) : UTSObject()
