/*
 * Maps users, channels and rooms to JPA tables: users and channels are joined many-to-many, and
 * each room may belong to one channel.
 */
package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import javax.persistence.Table

// USER is a reserved word in H2.
@Entity
@Table(name = "users")
class User(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int = 0,
    var username: String = "",
    var password: String = "",
    var apikey: String = ""
) {
    @ManyToMany
    var channels: MutableSet<Channel> = HashSet()
}

@Entity
class Channel(@Id var id: Int = 0, var name: String = "", var title: String = "") {
    /**
     * This is the inverse side of User.channels, so only changes made through User.channels are
     * written to the join table.
     */
    @ManyToMany(mappedBy = "channels")
    var users: MutableSet<User> = HashSet()

    @OneToMany(mappedBy = "channel")
    var rooms: MutableSet<Room> = HashSet()
}

@Entity
class Room(@Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Int = 0, var name: String = "", var type: Int = 0) {
    /**
     * This is the owning side of Channel.rooms, so the room's channel column comes from this
     * field.
     */
    @ManyToOne
    var channel: Channel? = null
}
