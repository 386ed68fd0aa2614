/*
 * Decodes a Base64 key package and splits it by the layout below. The pieces go, with a fixed
 * scheme byte, to TrackBeanTransformer.verifySignature. The method returns {{1}, payload,
 * signature} on success. It returns {{0}} for a bad length, a failed check or any exception, such
 * as malformed Base64 or empty input.
 */
package shield.auth;

import android.content.Context;
import android.util.Log;

import java.util.Base64;

import status.StatusManager;
import track.TrackBeanTransformer;

// Layout: [type(1)][content][signature(4)][payload][payloadLen(4), little-endian]
public final class SignatureVerifier {

    public static byte[][] verifyKeyPackage(Context context, String pkgName, String base64String) {
        byte[][] result = {{0}};
        try {
            byte[] decode = Base64.getDecoder().decode(base64String);
            byte[] type = {decode[0]};
            byte[] scheme = new byte[]{8};
            byte[] payloadLenBytes = new byte[4];
            // payloadLen
            System.arraycopy(decode, decode.length - 4, payloadLenBytes, 0, 4);
            int payloadLen = payloadLenBytes[0] & 0xff
                    | (payloadLenBytes[1] & 0xff) << 8
                    | (payloadLenBytes[2] & 0xff) << 16
                    | (payloadLenBytes[3] & 0xff) << 24;
            // Nine bytes are the type, signature and length fields, so this bound keeps the
            // content length at zero or more.
            if (payloadLen < 0 || payloadLen > decode.length - 9) {
                return result;
            }

            byte[] payload = new byte[payloadLen];
            // Example with 20 decoded bytes and payloadLen 5: the payload is bytes 11 to 15, the
            // signature bytes 7 to 10 and the content bytes 1 to 6.
            System.arraycopy(decode, decode.length - payloadLen - 4, payload, 0, payloadLen);

            byte[] signature = new byte[4];
            System.arraycopy(decode, decode.length - payloadLen - 8, signature, 0, 4);

            byte[] content = new byte[decode.length - payloadLen - 9];
            System.arraycopy(decode, 1, content, 0, decode.length - payloadLen - 9);

            boolean verifyResult = TrackBeanTransformer.verifySignature(context, pkgName, type,
                    payloadLen, scheme, signature, payload, content);

            if (!verifyResult) {
                if (StatusManager.debugEnabled) {
                    Log.i("AppPlatform.Shield", "Signature verify failed.");
                }
                return result;
            }

            return new byte[][]{{1}, payload, signature};
        } catch (Exception e) {
            StatusManager.error("Check key get exception " + e.getMessage());
            return result;
        }

    }
}
