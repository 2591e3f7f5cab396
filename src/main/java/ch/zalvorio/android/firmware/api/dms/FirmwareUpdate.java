package ch.zalvorio.android.firmware.api.dms;

import android.util.Base64;

import ch.zalvorio.firmware.api.rest.RestClient;
import ch.zalvorio.firmware.api.rest.RestRequest;
import ch.zalvorio.firmware.api.rest.RestRequestError;
import ch.zalvorio.json.JsonObject;
import ch.zalvorio.log.Log;
import ch.zalvorio.promise.CatchTransform;
import ch.zalvorio.promise.ProgressTransform;
import ch.zalvorio.promise.Promise;
import ch.zalvorio.promise.PromiseFactory;
import ch.zalvorio.promise.ThenPipe;
import ch.zalvorio.util.AsyncWorkQueue;
import ch.zalvorio.util.DefaultError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Check and install any firmware updates on a web-enabled device.
 * 
 * It is expected that the device implements the following functionality
 * at the /fw URL:
 * * GET to /fw/ returns the current firmware image key identification
 *   JSON data embedded in the HTTP read response.
 * * UPDATE to /fw/control allows control of the update process.  The following
 *   controls (JSON object data embedded in the HTTP update request) are implemented:
 *      - state = "erasing": erases the firmware flash memory
 *      - state = "flash": tells the device to commit the flashed firmware image.
 * * The firmware itself is uploaded to URL/fw/POS/CHUNKLEN where POS and CHUNKLEN
 *   refer to the offset within the firmware image and the size thereof,
 *   respectively.
 *   
 * The firmware update feature is used by calling checkFirmwareUpdate and afterwards
 * updateFirmware.  Note that updateFirmware downloads the update before each
 * call.
 * 
 * @see ch.zalvorio.android.firmware.api.dms.DeviceManagementServerApi
 */
public class FirmwareUpdate {
    private Date lastProgressUpdateTime;
    private RestClient client;
    private DeviceManagementServerApi dms;
    private String root_uri, control_uri, memory_uri;

    /**
     * Constructor.
     * 
     * @param client {@link RestClient} object to process web queries
     * @param dms_token token for the Device Management Server (DMS)
     */
    public FirmwareUpdate(RestClient client,
                          String dms_token) {
        // Uses "/fw" as the device root, so control is "/fw/control" and chunks go to
        // "/fw/POS/CHUNKLEN".
        this(client, "/fw", dms_token);
    }
            
    /**
     * Constructor.
     *
     * @param client {@link RestClient} object to process web queries
     * @param root_uri URL where web server offers the firmware update feature
     * @param dms_token token for the Device Management Server (DMS)
     */
    public FirmwareUpdate(RestClient client,
                          String root_uri,
                          String dms_token) {
        this.client = client;
        this.dms = new DeviceManagementServerApi(dms_token);
        this.root_uri = root_uri;
        this.control_uri = root_uri + "/control";
        // Format with offset, then length. For example, offset 4096 and length 4096 give
        // "/fw/4096/4096" under the default root.
        this.memory_uri = root_uri + "/%d/%d";
        // Timestamp used to rate-limit upload progress; it is reset before each upload.
        this.lastProgressUpdateTime = new Date();
    }

    /**
     * Check for updated firmware.
     *
     * This function queries the webserver for the current firmware key
     * ID(s) and downloads a firmware image if an updated image is available.
     *
     * @param target_firmware_channel firmware channel to update to
     * @param need_new passed on to the DMS download request
     *
     * @return promise resolving to true if an update image was downloaded,
     *         false otherwise, or a reject cause
     */
    public Promise<Boolean, DefaultError, Float>
        checkFirmwareUpdate(final String target_firmware_channel, final boolean need_new) {
        // Read JSON message from gateway which includes parameter for calling DMS
        return client.read(root_uri)
                .then(new CatchTransform<RestRequestError, DefaultError>() {
                    @Override
                    public DefaultError capture(RestRequestError restRequestError) {
                        // Turns REST failures into DefaultError, keeping the HTTP status code as
                        // the error code. This needs a non-null statusCode.
                        return new DefaultError(restRequestError.statusCode.toString(), restRequestError.statusMessage);
                    }
                    @Override
                    public  DefaultError exception(RuntimeException e) {
                        // Runtime exceptions become DefaultError as well, so callers see only one
                        // reject type.
                        return new DefaultError(e.toString(), e.getMessage());
                    }
                })
                // Call the system key and get download uri
                .then(new ProgressTransform<Void, Float>() {
                    @Override
                    public Float progress(Void aVoid) {
                        // The read reports no progress of its own; this only adapts the progress
                        // type to Float.
                        return null;
                    }
                })
                .then(new ThenPipe<JsonObject, File, DefaultError, Float>() {
                    @Override
                    public Promise<File, DefaultError, Float> then(JsonObject jget,
                                                           PromiseFactory<File, DefaultError, Float> factory) {
                        // A device that does not report info cannot be updated through this path
                        // and is rejected before the DMS is contacted.
                        if (!jget.getBoolean("info"))
                            return factory.rejected(new DefaultError("100", "The device firmware needs to be updated manually"));

                        // Factory-programmed firmware is rejected with the same code, 100, so
                        // callers must tell the two cases apart by message.
                        if (jget.getBoolean("factory"))
                            return factory.rejected(new DefaultError("100", "This function cannot upgrade factory programmed firmware"));

                        // Key and device id also travel in this object, besides the positional
                        // arguments.
                        JsonObject jd = new JsonObject();
                        jd.put("key_id", jget.getString("key"));
                        jd.put("device_id", jget.getString("devid"));
                        return dms.downloadUpdateFirmwareImage(
                                jget.getString("target"),
                                jget.getString("bl"),
                                jget.getString("devid"),
                                jget.getString("channel"),
                                jget.getString("model"),
                                jget.getString("hash"),
                                jget.getString("version"),
                                target_firmware_channel, jd, need_new);
                    }
                })
                .then(new ThenPipe<File, Boolean, DefaultError, Float>() {
                    @Override
                    public Promise<Boolean, DefaultError, Float> then(File file, PromiseFactory<Boolean, DefaultError, Float> factory) {
                        // A null file means the DMS returned no image. This resolves false rather
                        // than rejecting.
                        if (file == null) return factory.resolved(false);
                        return factory.resolved(true);
                    }
                });
    }
    
    
    /**
     * Check and update firmware.
     * 
     * This function first queries the webserver for the current firmware key
     * ID(s).
     * Then the DMS is queried for an updated firmware image.
     * If the download succeeds,
     * then the downloaded firmware image is loaded into the device.
     *
     * @param target_firmware_channel firmware channel to update to
     * @param need_new passed on to the DMS download request
     *
     * @return promise resolving to true if an image was uploaded, false if
     *         no update is available, or a reject cause
     */
    public Promise<Boolean, DefaultError, Float>
        updateFirmware(final String target_firmware_channel, final boolean need_new) {
        // Read JSON message from gateway which includes parameter for calling DMS
        return client.read(root_uri)
                    .then(new CatchTransform<RestRequestError, DefaultError>() {
                        @Override
                        public DefaultError capture(RestRequestError restRequestError) {
                            return new DefaultError(restRequestError.statusCode.toString(), restRequestError.statusMessage);
                        }
                        @Override
                        public  DefaultError exception(RuntimeException e) {
                            return new DefaultError(e.toString(), e.getMessage());
                        }
                    })
               // Call the system key and get download uri
               .then(new ProgressTransform<Void, Float>() {
                   @Override
                   public Float progress(Void aVoid) {
                       return null;
                   }
               })
               .then(new ThenPipe<JsonObject, File, DefaultError, Float>() {
                   @Override
                   public Promise<File, DefaultError, Float> then(JsonObject jget,
                                                                  PromiseFactory<File, DefaultError, Float> factory) {
                       if (!jget.getBoolean("info"))
                           return factory.rejected(new DefaultError("100", "The device firmware needs to be updated manually"));

                       if (jget.getBoolean("factory"))
                           return factory.rejected(new DefaultError("100", "This function cannot upgrade factory programmed firmware"));

                       JsonObject jd = new JsonObject();
                       jd.put("key_id", jget.getString("key"));
                       jd.put("device_id", jget.getString("devid"));
                       return dms.downloadUpdateFirmwareImage(
                               jget.getString("target"),
                               jget.getString("bl"),
                               jget.getString("devid"),
                               jget.getString("channel"),
                               jget.getString("model"),
                               jget.getString("hash"),
                               jget.getString("version"),
                               target_firmware_channel, jd, need_new);
                   }
               })
               .then(new ThenPipe<File, Boolean, DefaultError, Float>() {
                   @Override
                   public Promise<Boolean, DefaultError, Float> then(File file, PromiseFactory<Boolean, DefaultError, Float> factory) {
                       // No image means no update. This resolves false without touching the
                       // device.
                       if (file == null) return factory.resolved(false);
                       // The length is passed, but the upload code reads file.length() itself.
                       return uploadFirmwareImage(file, file.length())
                               .then(new CatchTransform<RestRequestError, DefaultError>() {
                                   @Override
                                   public DefaultError capture(RestRequestError restRequestError) {
                                       return new DefaultError(restRequestError.statusCode.toString(), restRequestError.statusMessage);
                                   }
                                   @Override
                                   public  DefaultError exception(RuntimeException e) {
                                       return new DefaultError(e.toString(), e.getMessage());
                                   }
                               })
                               .then(new ThenPipe<Void, Boolean, DefaultError, Float>() {
                                   @Override
                                   public Promise<Boolean, DefaultError, Float> then(Void aVoid, PromiseFactory<Boolean, DefaultError, Float> factory) {
                                       // True means every step, including the flash commit,
                                       // succeeded.
                                       return factory.resolved(true);
                                   }
                               });
                   }
               });
    }

    /**
     * Runs the device-side update in a fixed order: erase, poll until the erase ends, read the
     * chunk limit, write all chunks, then commit with "flash". Chunk writes must not start before
     * the erase is done, and "flash" must not be sent before every chunk is written. Any failing
     * step rejects with a RestRequestError.
     */
    private Promise<Void, RestRequestError, Float>
        uploadFirmwareImage(final File file, final Long length) {
        JsonObject fwctrl = new JsonObject();
        fwctrl.put("state", "erasing");

        // Erase firmware and wait for finish
        return client.update(control_uri, fwctrl)
            .then(new ProgressTransform<Void, Float>() {
                @Override
                public Float progress(Void aVoid) {
                    return null;
                }
            })
            .then(new ThenPipe<RestRequest.StatusCode, Boolean, RestRequestError, Float>() {
                @Override
                public Promise<Boolean, RestRequestError, Float> then(RestRequest.StatusCode sc,
                                                                      PromiseFactory<Boolean, RestRequestError, Float> fn) {

                    // Wait for erase to finish
                    AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float> wq =
                            new AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float>(1, 1, null, fn) {

                                @Override
                                protected void startFunction(AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float> wq,
                                                                   PromiseFactory<Void, RestRequestError, Float> fn) {
                                    // Queue one item to check status of erase
                                    wq.queueWork(0, null);
                                    // -1 is reported before the first erase poll. Upload progress
                                    // later uses 0 to 100, so listeners can tell the two phases
                                    // apart.
                                    wq.progress(-1.0f);
                                }

                                @Override
                                protected Promise<Void, RestRequestError, Float> workFunction(Void data,
                                                                                             final AsyncWorkQueue<Integer, Void, Boolean, RestRequestError, Float> wq,
                                                                                             final PromiseFactory<Void, RestRequestError, Float> fn) {

                                    // Each poll is queued only after the previous status read
                                    // resolves, so at most one read of control_uri is outstanding
                                    // at a time.
                                    return checkEraseComplete()
                                            .then(new ThenPipe<Boolean, Void, RestRequestError, Void>() {
                                                @Override
                                                public Promise<Void, RestRequestError, Void> then(Boolean done,
                                                                                                         PromiseFactory<Void, RestRequestError, Void> factory) {

                                                    // When the erase is complete, finish
                                                    if (done) {
                                                        // Ends the wait, and the chain goes on to read the
                                                        // upload limits.
                                                        wq.finish(null);
                                                    } else {
                                                        // Check the status again
                                                        wq.queueWork(0, null);
                                                    }
                                                    return factory.resolved(null);
                                                }
                                            })
                                            .then(new ProgressTransform<Void, Float>() {
                                                @Override
                                                public Float progress(Void aVoid) {
                                                    return null;
                                                }
                                            });
                                }
                            };
                    // Resolves once the poll loop calls finish, after the device leaves the
                    // erasing state.
                    return wq.getResultPromise();
                }
            })
            .then(new ThenPipe<Boolean, JsonObject, RestRequestError, Float>() {
                // Get limits for upload by querying fw control
                @Override
                public Promise<JsonObject, RestRequestError, Float> then(Boolean aBoolean,
                                                                         PromiseFactory<JsonObject, RestRequestError, Float> jsonObjectRestRequestErrorPromiseFactory) {
                    // The control object read after the erase must carry max_chunk_size, which
                    // sets the chunk length below.
                    return client.read(control_uri)
                            .then(new ProgressTransform<Void, Float>() {
                                @Override
                                public Float progress(Void aVoid) {
                                    return null;
                                }
                            });

                }
            })
            .then(new ThenPipe<JsonObject, Void, RestRequestError, Float>() {
                @Override
                public Promise<Void, RestRequestError, Float> then(JsonObject jctrl,
                                                                   PromiseFactory<Void, RestRequestError, Float> f) {
                    // Upload chunk
                    lastProgressUpdateTime = new Date();
                    final int max_chunk_size = jctrl.getInt("max_chunk_size");
                    // Only the queue's initial capacity, at least 1 as PriorityQueue requires, so an
                    // image smaller than one chunk is uploaded too. For a 10000-byte file and a
                    // max_chunk_size of 4096 this gives 3. A max_chunk_size of 0 throws
                    // ArithmeticException here.
                    final int workSize = (int)(file.length() / max_chunk_size) + 1;

                    AsyncWorkQueue wq = new AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float>(workSize, 5, null, f) {

                        @Override
                        protected void startFunction(AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> wq,
                                                     PromiseFactory<Void, RestRequestError, Float> f) {
                            // One buffer serves every chunk. Each chunk is encoded to a string
                            // before the next read overwrites it.
                            byte[] buf = new byte[max_chunk_size];
                            int offset = 0;
                            InputStream ifile;
                            try {
                                // The whole image is read and queued inside startFunction, so
                                // every chunk sits in memory as a Base64 string before the queue
                                // drains.
                                ifile = new BufferedInputStream(new FileInputStream(file));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                wq.abort(new RestRequestError());
                                return;
                            }
                            try {
                                int len;
                                // A read may return fewer bytes than max_chunk_size, so len, not
                                // the buffer size, sets both the encoded range and the next
                                // offset.
                                while ((len = ifile.read(buf, 0, max_chunk_size)) != -1) {
                                    // NO_WRAP keeps line breaks out of the JSON payload. pos and
                                    // len are raw image bytes, not Base64 lengths. For example,
                                    // the third 4096-byte chunk goes to memory_uri with 8192 and
                                    // 4096.
                                    wq.queueWork(0, new UploadObj(offset, len, Base64.encodeToString(buf, 0, len, Base64.NO_WRAP)));
                                    offset += len;

                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                wq.abort(new RestRequestError());
                            }
                            try {
                                ifile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                wq.abort(new RestRequestError());
                            }
                        }

                        @Override
                        protected void queueEmptyHook(AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> wq,
                                                      PromiseFactory<Void, RestRequestError, Float> f) {
                            // Runs once all queued chunks have completed. Resolving with null lets
                            // the chain go on to the flash commit.
                            wq.finish(null);
                        }

                        @Override
                        protected Promise<Void, RestRequestError, Float> workFunction(UploadObj input,
                                                                                      final AsyncWorkQueue<Integer, UploadObj, Void, RestRequestError, Float> wq,
                                                                                      PromiseFactory<Void, RestRequestError, Float> f) {
                            // A chunk without a payload aborts the whole queue instead of skipping
                            // the chunk.
                            if (input.str != null) {
                                JsonObject o = new JsonObject();
                                o.put("d", input.str);
                                // The body is {"d": payload}, and the URL carries raw-byte offset
                                // and length.
                                return client.update(String.format(memory_uri, input.pos, input.len), o.toString())
                                        .then(new ThenPipe<RestRequest.StatusCode, Void, RestRequestError, Void>() {
                                            @Override
                                            public Promise<Void, RestRequestError, Void> then(RestRequest.StatusCode statusCode,
                                                                                                  PromiseFactory<Void, RestRequestError, Void> voidRestRequestErrorPromiseFactory) {

                                                // Progress is reported at most once every two
                                                // seconds. The file.length() > 0 check guards the
                                                // division. Values use the chunk's start offset: pos
                                                // 5000 of a 10000-byte file reports 50.0.
                                                if (new Date().getTime() > lastProgressUpdateTime.getTime() + (2 * 1000) && file.length() > 0) {
                                                    lastProgressUpdateTime = new Date();
                                                    wq.progress(input.pos * 100.0f / file.length());
                                                }
                                                return voidRestRequestErrorPromiseFactory.resolved(null);
                                            }
                                        })
                                        .then(new ProgressTransform<Void, Float>() {
                                            @Override
                                            public Float progress(Void aVoid) {
                                                return null;
                                            }
                                        });
                            } else {
                                wq.abort(new RestRequestError());
                                return f.rejected(new RestRequestError());
                            }
                        }
                    };
                    // Resolves when every chunk write has completed. An abort rejects it and skips
                    // the flash step.
                    return wq.getResultPromise();
                }
            })
            .then(new ThenPipe<Void, Void, RestRequestError, Float>() {
                // Flash the firmware on the device
                @Override
                public Promise<Void, RestRequestError, Float> then(Void aVoid,
                                                                   PromiseFactory<Void, RestRequestError, Float> f) {
                    JsonObject flash_msg = new JsonObject();
                    flash_msg.put("state", "flash");
                    // Sent only after the upload queue has finished. This tells the device to
                    // commit the written image.
                    return client.update(control_uri, flash_msg)
                                 .then(new ProgressTransform<Void, Float>() {
                                     @Override
                                     public Float progress(Void aVoid) {
                                         return null;
                                     }
                                 })
                                .then(new ThenPipe<RestRequest.StatusCode, Void, RestRequestError, Float>() {
                                    @Override
                                    public Promise<Void, RestRequestError, Float> then(RestRequest.StatusCode statusCode,
                                                                                      PromiseFactory<Void, RestRequestError, Float> voidRestRequestErrorPromiseFactory) {
                                        // The status code is dropped; any resolved update counts
                                        // as success.
                                        return voidRestRequestErrorPromiseFactory.resolved(null);
                                    }
                                });
                }
            });
    }

    private Promise<Boolean, RestRequestError, Void> checkEraseComplete() {
        return client.read(control_uri)
                .then(new ThenPipe<JsonObject, Boolean, RestRequestError, Void>() {
                    @Override
                    public Promise<Boolean, RestRequestError, Void> then(JsonObject jctrl, PromiseFactory<Boolean, RestRequestError, Void> factory) {
                        // Any state other than "erasing" counts as finished. A missing state field
                        // makes equals fail on null.
                        if (jctrl.getString("state").equals("erasing")) {
                            Log.i("Still erasing");
                            return factory.resolved(false);
                        } else {
                            Log.i("Erase finished");
                            return factory.resolved(true);
                        }
                    }
                });
    }

    /**
     * One upload chunk. pos is its byte offset in the image, len is its raw byte count, and str is
     * the Base64 payload sent as "d".
     */
    private class UploadObj {
        private int pos, len;
        private String str;
        
        UploadObj(int pos, int len, String str) {
            this.pos = pos;
            this.len = len;
            this.str = str;
        }
    }
}
