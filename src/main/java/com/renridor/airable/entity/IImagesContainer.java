/*
 * A contract for entries holding a list of images, with picks for the widest and narrowest.
 */
package com.renridor.airable.entity;

import java.util.List;

public interface IImagesContainer {

    List<ImageProperty> getImages();

    ImageProperty getMaxImage();

    ImageProperty getMinImage();
}
