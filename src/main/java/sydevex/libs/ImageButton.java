package sydevex.libs;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Nothing switches the images automatically. Callers choose the state through setActive.
 */
public class ImageButton extends ImageView {

    // Base image (can be used for non-active state of a toggle button or a base image of a non-toggle button)
    private ObjectProperty<Image> baseImage = new SimpleObjectProperty<Image>(null);
    public final ObjectProperty<Image> baseImageProperty() { return baseImage; }
    public final Image getBaseImage() { return baseImageProperty().get(); }
    public final void setBaseImage(Image baseImage) { baseImageProperty().set(baseImage); }

    // Active/selected image
    private ObjectProperty<Image> activeImage = new SimpleObjectProperty<Image>(null);
    public final ObjectProperty<Image> activeImageProperty() { return activeImage; }
    public final Image getActiveImage() { return activeImageProperty().get(); }
    public final void setActiveImage(Image activeImage) { activeImageProperty().set(activeImage); }

    /**
     * Copies the chosen image once, so later changes to either image show only after setActive
     * runs again. If the chosen image is null, the view shows nothing.
     */
    public void setActive(boolean active) {
        Image targetImage = active ? getActiveImage() : getBaseImage();
        setImage(targetImage);
    }
}
