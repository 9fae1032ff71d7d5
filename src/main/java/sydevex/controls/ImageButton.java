/*
 * Acts as a two-state image button on top of an ImageView, showing either its base or its active
 * image. setActive stores the flag and swaps the shown image. Setting either image property later
 * does not refresh the display, so callers set the initial image themselves or call setActive
 * again.
 */
package sydevex.controls;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ImageButton extends ImageView {
    private boolean active = false;
    
    public ImageButton() { /* empty contructor */}
    
    /**
     * Both image properties are still null here, so no image shows until setActive runs again
     * after the images are set.
     */
    public ImageButton(boolean active)
    {
        this.setActive(active);
    }
    
    private ObjectProperty<Image> baseImage = new SimpleObjectProperty<Image>(null);

    public final ObjectProperty<Image> baseImageProperty() {
        return this.baseImage;
    }

    public final Image getBaseImage() {
        return this.baseImageProperty().get();
    }

    public final void setBaseImage(final Image baseImage) {
        this.baseImageProperty().set(baseImage);
    }
    
    private ObjectProperty<Image> activeImage = new SimpleObjectProperty<Image>(null);

    public final ObjectProperty<Image> activeImageProperty() {
        return this.activeImage;
    }

    public final Image getActiveImage() {
        return this.activeImageProperty().get();
    }

    public final void setActiveImage(final Image activeImage) {
        this.activeImageProperty().set(activeImage);
    }
    
    public void setActive(boolean active)
    {
        this.active = active;
        Image targetImage = this.active ? this.getActiveImage() : this.getBaseImage();
        this.setImage(targetImage);
    }
    
    public boolean isActive()
    {
        return this.active;
    }
}
