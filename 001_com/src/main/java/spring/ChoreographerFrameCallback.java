/*
 * doFrame clears the posted flag and treats the scheduler's host as an AnimationManager. It resets
 * per-frame flags on all bodies and springs, and integrates each eligible body once together with
 * its springs. It then copies offsets into the active behaviors and their targets. Finally it
 * either posts the next frame or, when no behavior is active, removes the callback and clears
 * running.
 */
package spring;

import android.view.Choreographer;

import androidx.collection.ArraySet;

import graph.PropertyGraph;
import graph.PropertyNode;
import joint.SpringLink;
import joint.SpringNode;
import physics.Logger2;
import app.routing.CachePair;
import vector.Vector2D;

import java.util.HashMap;

/**
 * Steps the physics graph once per frame, applies the active behaviors and
 * posts the next frame while any behavior is still active.
 */
public final class ChoreographerFrameCallback implements Choreographer.FrameCallback {

    public final FrameScheduler scheduler;

    public ChoreographerFrameCallback(FrameScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        FrameScheduler surface = scheduler;
        surface.posted = false; // will only fire once, then be reset as needed

        // A null host makes the frame do nothing and post nothing, which ends the loop.
        if(surface.host !=null){
            AnimationManager am = ((AnimationManager) surface.host);
            PropertyGraph g = am.graph;

            // The step uses the fixed Logger2.timeStep and never frameTimeNanos, so motion per
            // frame does not depend on frame timing.
            float dt = Logger2.timeStep;

            PropertyNode list;
            // stepped and visited are reset each frame so that each body is integrated once and
            // each spring is solved at most once.
            for (list = g.bodies; list != null; list = list.next) {
                list.stepped = false;
            }

            for (SpringNode l = g.springs; l != null; l = l.next) {
                l.visited = false;
            }


            //------处理body------------
            Vector2D pos;
            SpringLink spl;
            for (list = g.bodies; list != null; list = list.next) {
                // Bodies that are already stepped, inactive, or of bodyType 0 keep their state
                // this frame.
                if (list.stepped ||!list.active|| list.bodyType == 0) continue;
                float value = list.invMass;
                Vector2D force = list.force;

                // accelerations due to forces
                force.scale(value);
                force.scale(dt);

                // force now holds force times invMass times dt, which is the velocity change. For
                // example, force 10, invMass 0.5 and dt 0.016 give 0.08.
                Vector2D velocity = list.velocity;
                velocity.add(force);

                float kDamping = list.damping;
                // Velocity is divided by 1 plus dt times damping, which for non-negative damping
                // shrinks it without flipping its sign. For example, damping 5 and dt 0.016 give a
                // factor of 1/1.08, about 0.926.
                float a = dt * kDamping + 1f;
                float d = 1f / a;
                velocity.scale(d);

                pos = list.position;

                //处理连接
                spl = list.links;
                while (spl != null) {
                    SpringNode spring = spl.spring;
                    // A spring reachable from both of its bodies is solved only from the first one
                    // that visits it.
                    if (spring.visited == true) {
                        spl = spl.next;
                        continue; // already visited
                    }
                    spring.visited = true;

                    PropertyNode otherBody = spl.other;
                    // If the other end has already stepped or is inactive, the spring is skipped
                    // for this frame but stays marked as visited.
                    if (otherBody.stepped || !otherBody.active) {
                        spl = spl.next;
                        continue; // not part of iteration
                    }

                    spring.invMass = list.invMass;

                    // For example, frequency 1, damping ratio 1 and mass 1 give omega ≈ 6.283,
                    // stiffness ≈ 39.48 and damping ≈ 12.57.
                    float angularFrequency = spring.frequency * 2 * (float) Math.PI;
                    float springStiffness = angularFrequency * angularFrequency * list.mass;
                    float springDamping = 2.0f * list.mass * spring.dampingRatio * angularFrequency;

                    float springCoeff = springDamping + dt * springStiffness;
                    // float epsilon
                    if (springCoeff > 1.1920929e-07F) {
                        // gamma becomes 1/((damping + dt·stiffness)·dt). With the numbers above
                        // and dt 0.016 that is about 4.73, giving a biasFactor of about 2.99. A
                        // coefficient at or below float epsilon leaves gamma at its previous
                        // value.
                        spring.gamma = springCoeff * dt;
                        if (spring.gamma != 0f) {
                            spring.gamma = 1f / spring.gamma;
                        }
                    }

                    spring.biasFactor = dt * springStiffness * spring.gamma;

                    float invMassSum = spring.invMass + spring.gamma;

                    CachePair cachedMatrix = spring.massMatrix;
                    Vector2D m1 = (Vector2D) cachedMatrix.primaryCache;
                    Vector2D m2 = (Vector2D) cachedMatrix.secondaryCache;
                    // Only the diagonal is written. If the off-diagonal entries are zero, the
                    // inverse below is 1/invMassSum on the diagonal.
                    m1.x = m2.y = invMassSum;

                    // the determinant
                    float det = m1.x * m2.y - m1.y * m2.x;
                    // A zero determinant stays 0, which zeroes the whole matrix, so the impulse
                    // loop adds nothing.
                    if (det != 0) det = 1.0f / det;

                    m1.x *= det;
                    m2.x *= -det;
                    m1.y *= -det;
                    m2.y *= det;

                    Vector2D tmp = spring.bias;
                    // bias is (position − anchor − target) scaled by biasFactor, the position
                    // error the solver drives toward zero.
                    tmp.set(pos);
                    tmp.subtract(spring.anchor);
                    tmp.subtract(spring.target);
                    tmp.scale(spring.biasFactor);

                    // The impulse accumulated in earlier frames is applied first, so the passes
                    // below only correct it.
                    velocity.x += spring.invMass * spring.impulse.x;
                    velocity.y += spring.invMass * spring.impulse.y;

                // Each of the four passes computes −M⁻¹(gamma·impulse + bias + velocity), adds it
                // to the stored impulse, and adds that change times invMass to velocity.
                for (int i2 = 0; i2 < 4; i2++) {
                        SpringNode springNode = spl.spring;
                        Vector2D vA = springNode.deltaImpulse;

                        vA.set(springNode.impulse);
                        vA.scale(springNode.gamma);
                        vA.add(springNode.bias);
                        vA.add(velocity);

                        vA.x = -vA.x;
                        vA.y = -vA.y;

                        // matrix inverted above
                        CachePair cachePair = springNode.massMatrix;
                        Vector2D m11 = (Vector2D) cachePair.primaryCache;
                        Vector2D m12 = (Vector2D) cachePair.secondaryCache;
                        float jx = vA.x * m11.x;
                        jx += vA.y * m12.x;
                        float jy = vA.x * m11.y;
                        jy += vA.y * m12.y;
                        vA.x = jx;
                        vA.y = jy;

                        springNode.impulse.add(vA);

                        vA.scale(springNode.invMass);

                        velocity.add(vA);
                    }
                    spl = spl.next;
                }

                // semi explicit euler
                pos.x = pos.x + velocity.x * dt;
                pos.y = pos.y + velocity.y * dt;

                float dx, dy;
                // offset is position relative to origin. Behavior.updateOffset later subtracts
                // initialOffset and converts the result to pixels.
                dx = pos.x - list.origin.x;
                dy = pos.y - list.origin.y;
                Vector2D diff = list.offset;
                diff.x = dx;
                diff.y = dy;
                list.stepped = true;
                // Forces are cleared after use, so a force applied between frames acts for one
                // step only.
                force.x = 0;
                force.y = 0;
            }


            final ArraySet<Behavior> behaviors = am.activeBehaviors;
            // calculate and apply updates
            for (Behavior b : behaviors) {
                if(b==null)continue;
                // Each active behavior copies the new offset into its TargetState and is applied
                // to its target. Then its update listener, if any, is called.
                b.updateOffset();

                AnimationManager.applyToTarget(b);

                // call listener
                HashMap<Behavior, BehaviorListener> listener = am.updateListeners;
                BehaviorListener l;
                if (listener != null && (l = listener.get(b)) != null) {
                    l.onBehaviorUpdate(b);
                }

                // check that this Behavior is at rest after this frame
                if (b.isAtRest()) {
                    // A behavior at rest is deactivated, which removes it from activeBehaviors, so
                    // it no longer keeps frames coming.
                    b.deactivate();
                }
            }


            // post next frame or stop
            if (behaviors.isEmpty()) {
                // With no active behavior the loop stops: a still-posted callback is removed and
                // running is cleared.
                if (am.running) {
                    FrameScheduler our = am.scheduler;
                    if (our.posted) {
                        our.choreographer.removeFrameCallback(our.frameCallback);
                        our.posted = false;
                    }
                    am.running = false;
                }
            } else {
                FrameScheduler fs = am.scheduler;
                // posted was cleared at the start of this frame, so normally this posts the next
                // frame while a host exists.
                if (!fs.posted && fs.host != null) {
                    fs.choreographer.postFrameCallback(fs.frameCallback);
                    fs.posted = true;
                }
            }
        }
    }
}
