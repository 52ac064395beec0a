/*
 * Stand-in for the forum's avatar images, GET /ucenter/avatar.php?uid=ID: a small PNG for each
 * user, one solid colour computed from the uid.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Avatar implements Server.Endpoint {
    static final int SIZE = 48;

    @Override
    public Response answer(Request request) throws IOException {
        String uid = request.param("uid");
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        int colour = uid.hashCode() & 0xffffff;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Response.bytes("image/png", png.toByteArray());
    }
}
