package spring;

import android.view.View;

import graph.PropertyGraph;
import graph.PropertyNode;
import joint.PropertyHolder;
import joint.SpringLink;
import joint.SpringNode;
import physics.Logger2;
import vector.Vector2D;

import java.util.HashMap;

/**
 * Base class for a physics-driven animation of a target.
 */
public abstract class Behavior {

    public float valueThreshold = 1f;

    /**
     * The object to animate: a View, a TargetState or any other object.
     */
    public Object target;

    /**
     * Size, position, scale and offset of the target; shared by behaviors on the same target.
     */
    public TargetState targetState;

    /**
     * The physics body that drives this behavior.
     */
    public PropertyNode propertyBody;

    /**
     * Holder that receives {@link #propertyBody} in {@link #applyToOwner()}.
     */
    public PropertyHolder propertyOwner;

    /**
     * When non-null, attach uses property type 0; otherwise it uses 1, which maps to "position".
     */
    public PropertyState initialState;

    public HashMap<String, PropertyState> stateMap;
    public boolean enabled;
    /**
     * True while the behavior is counted as active; deactivate clears it and removes it from
     * manager.activeBehaviors.
     */
    public boolean active;
    public AnimationManager manager;

    public SpringNode spring;

    public Behavior() {
        enabled = false;
        active = false;
        initialState = null;
        manager = null;
        spring = null;
    }

    /**
     * Converts the body's offset into the target's offset in pixels.
     */
    public final void updateOffset() {
        TargetState state = targetState;
        PropertyNode pn = propertyBody;

        // Needs attach to have set propertyBody and targetState. Body units become pixels, so an
        // offset change of 0.5 at pixelScale 100 gives 50 px.
        float sx = (pn.offset.x - pn.initialOffset.x) * Logger2.pixelScale;
        float sy = (pn.offset.y - pn.initialOffset.y) * Logger2.pixelScale;

        state.offset.x = sx;
        state.offset.y = sy;
    }

    /**
     * Whether the body has stopped moving and, if a spring is attached, has reached its target.
     */
    public boolean isAtRest() {
        // Each velocity component is compared to Logger2.restThreshold. With a spring attached,
        // the two per-axis gap terms to spring.target are also summed and compared to the same
        // threshold.
        boolean velocityZero = com.heytap.nearx.protobuff.wire.b.a(propertyBody.velocity.x) < Logger2.restThreshold && com.heytap.nearx.protobuff.wire.b.a(propertyBody.velocity.y) < Logger2.restThreshold;
        if (velocityZero && spring != null) {
            float abs = com.heytap.nearx.protobuff.wire.b.a(spring.target.x - propertyBody.offset.x);
            abs += com.heytap.nearx.protobuff.wire.b.a(spring.target.y - propertyBody.offset.y);
            return abs < Logger2.restThreshold;
        }
        return velocityZero;
    }

    public void applyToOwner() {
        if(propertyOwner !=null)propertyOwner.body = propertyBody;
    }

    public void stop(){
        deactivate();
    }

    /**
     * Returns true only if the behavior was active; in that case manager must be non-null.
     */
    public boolean deactivate() {
        if (active) {
            manager.activeBehaviors.remove(this);

            HashMap<Behavior, BehaviorEndListener> listeners = manager.endListeners;
            if (listeners != null) {
                BehaviorEndListener listener = listeners.get(this);
            }
            active = false;
            return true;
        }
        return false;
    }

    public final void attach() {
        if (manager == null) {
            return;
        }
        // Does nothing without a manager or once a body is assigned, so repeated calls keep the
        // first body.
        if(propertyBody!=null)return;

        Object target = this.target;
        TargetState targetState = null;

        // reuse the state of another behavior on the same target
        for (Behavior b : manager.behaviors) {
            TargetState bState = b.targetState;
            if (bState == null) continue;
            Object bTarget = bState.target;
            // Targets are matched by reference, and a null target never shares state.
            if (bTarget != null && target != null && bTarget == target) {
                targetState = bState;
                break;
            }
        }

        if(targetState==null) {
            // The view's measured size, position and scale are captured once here; later changes
            // to the view are not read.
            if (target instanceof View) {
                View view = (View) target;
                targetState = new TargetState(view);
                targetState.width = view.getMeasuredWidth();
                targetState.height = view.getMeasuredHeight();
                targetState.position.x = view.getX();
                targetState.position.y = view.getY();
                targetState.scale.x = view.getScaleX();
                targetState.scale.y = view.getScaleY();
            }else if(target instanceof TargetState){
                targetState = (TargetState) target;
            }else {
                // Any other target gets a zero-size state.
                targetState = new TargetState();
                targetState.width = 0;
                targetState.height = 0;
            }
        }

        this.targetState = targetState;

        Vector2D targetLoc;
        float targetWidth, targetHeight;
        int targetProperty = initialState!=null? 0 :1;
        // reuse a body of the same property type that is already assigned to the target
        PropertyNode physicsBody = null;
        // A body is shared only for the same TargetState object and property type, so two such
        // behaviors drive one body.
        for (Behavior b : manager.behaviors) {
            if (b.targetState == targetState && b.propertyBody != null &&
                    b.propertyBody.propertyType == targetProperty) {
                physicsBody = b.propertyBody;
                break;
            }
        }

        // if no body assigned, create a new one
        if (physicsBody == null) {
            targetLoc = manager.graph.scratchVector;
            // Pixels become body units by dividing by Logger2.pixelScale, so x = 300 px at scale
            // 100 gives 3.
            targetLoc.x = targetState.position.x / Logger2.pixelScale;
            targetLoc.y = targetState.position.y / Logger2.pixelScale;
            targetWidth = targetState.width / Logger2.pixelScale;
            targetHeight = targetState.height / Logger2.pixelScale;

            String mode;
            // Only 0 and 1 are produced above, and 0 falls to "custom".
            switch (targetProperty) {
                case 1:
                    mode ="position";
                    break;
                case 2:
                    mode = "scale";
                    break;
                case 3:
                    mode = "rotation";
                    break;
                case 4:
                    mode = "alpha";
                    break;
                default:
                    mode = "custom";
            }
            physicsBody = manager.createBody(targetLoc, 1, targetProperty, targetWidth, targetHeight,mode);
            Vector2D velocity = physicsBody.velocity;
            velocity.x = 0;
            velocity.y = 0;
            // A new body starts with zero velocity and active.
            physicsBody.active = true;
        }

        this.propertyBody = physicsBody;
        applyToOwner();
    }

    @Override
    public final String toString() {
        return "Behavior{" +
                "type=" + 0 +
                ", mValueThreshold=" + valueThreshold +
                ", mTarget=" + target +
                ", mPropertyBody=" + propertyBody +
                '}' + "@" + hashCode();
    }

    public static void copyState(PropertyNode pd, Vector2D state) {
        // The offset becomes state and the position becomes state plus origin, so state (2,1) with
        // origin (5,5) gives position (7,6).
        pd.offset.set(state);
        Vector2D position = pd.position;
        position.x = state.x;
        position.y = state.y;
        position.add(pd.origin);
    }

    /**
     * Creates a spring for the owner and links it into the physics graph.
     *
     * @param owner holder the spring is created for
     * @param node  body whose position is copied to the owner
     * @return the new spring, or null if an argument is null
     */
    public final SpringNode addSpring(PropertyHolder owner, PropertyNode node) {
        if (owner==null || node == null) {
            return null;
        }

        // The owner starts at the node's current position.
        owner.position.set(node.position);

        // push the spring onto the graph's spring list
        PropertyGraph propertyGraph = manager.graph;

        // The spring is pushed onto the head of the graph's doubly linked spring list, and
        // springCount tracks its length.
        SpringNode springNode = new SpringNode(propertyGraph.scratchVector, owner);
        springNode.prev = null;
        SpringNode sprList = propertyGraph.springs;
        springNode.next = sprList;
        if (sprList != null) {
            sprList.prev = springNode;
        }
        propertyGraph.springs = springNode;
        propertyGraph.springCount++;

        // link the spring into the link lists of both bodies
        SpringLink sharedSprList = springNode.edgeB;
        // Each spring has two links, both pushed at the head of a list. edgeB goes on bodyB's list
        // and points to bodyA; edgeA goes on bodyA's list and points to bodyB.
        sharedSprList.spring = springNode;
        PropertyNode propertyNodeA = springNode.bodyA;
        sharedSprList.other = propertyNodeA;
        sharedSprList.prev = null;
        SpringLink listOfSprB = springNode.bodyB.links;
        sharedSprList.next = listOfSprB;
        if (listOfSprB != null) {
            listOfSprB.prev = sharedSprList;
        }
        springNode.bodyB.links = sharedSprList;

        sharedSprList = springNode.edgeA;
        sharedSprList.spring = springNode;
        sharedSprList.other = springNode.bodyB;
        sharedSprList.prev = null;
        listOfSprB = propertyNodeA.links;
        sharedSprList.next = listOfSprB;
        if (listOfSprB != null) {
            listOfSprB.prev = sharedSprList;
        }
        propertyNodeA.links = sharedSprList;

        return springNode;
    }

}
